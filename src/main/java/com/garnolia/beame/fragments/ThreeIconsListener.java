package com.garnolia.beame.fragments;

/**
 * This interface must be implemented by activities that contain the three_icons fragment.
 */
public interface ThreeIconsListener
{
}
