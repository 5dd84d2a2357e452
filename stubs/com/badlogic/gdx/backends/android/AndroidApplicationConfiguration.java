// Stand-in for libGDX's Android AndroidApplicationConfiguration: the host's settings (the project sets none).
package com.badlogic.gdx.backends.android;

public class AndroidApplicationConfiguration {
}
