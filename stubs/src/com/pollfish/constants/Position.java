// Stand-in for the Pollfish survey SDK's indicator positions; the SDK is not served.
package com.pollfish.constants;

public enum Position {
    BOTTOM_LEFT
}
