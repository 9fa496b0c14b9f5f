package com.gd.magic;

/**
 * Stand-in for the Magic framework: marker of an object handed to a view.
 */
public interface ViewObject {
}
