package net.dalrivik.posnative
