/*
 * Three package-private states, declared READY, ACCESS, COMPLETE, with ordinals 0 to 2.
 */
package com.welrerio.magichome2.flutter;

enum IdentificationState {
    READY,
    ACCESS,
    COMPLETE
}
