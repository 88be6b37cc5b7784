package com.brarolin.myapp;

/**
 * A session that a screen keeps with a service; the screens only hold and drop it, and use none of
 * its members.
 */
public class InfoHolder
{
}
