package de.garmemex.hitradioffh.player
