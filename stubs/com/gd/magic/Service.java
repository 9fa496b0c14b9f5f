package com.gd.magic;

/**
 * Stand-in for the Magic framework: marker of a service.
 */
public interface Service {
}
