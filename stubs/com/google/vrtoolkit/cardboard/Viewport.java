// Stand-in for the Cardboard SDK's Viewport: the screen area of a finished frame (the project reads none of it).
package com.google.vrtoolkit.cardboard;

public class Viewport {
}
