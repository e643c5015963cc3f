// Stand-in for the native media wrapper's recorder callback (org.fenvavia.tinyWRAP), which no
// registry serves. The stand-in engine records nothing, so it never calls one back.
package org.fenvavia.tinyWRAP;

public class RecorderCallback {
}
