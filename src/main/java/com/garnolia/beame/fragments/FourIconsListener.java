package com.garnolia.beame.fragments;

/**
 * This interface must be implemented by activities that contain the four_icons fragment.
 */
public interface FourIconsListener
{
}
