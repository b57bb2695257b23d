/*
 * Stand-in for the Android Gradle plugin's android extension: only the main source set's
 * resource directories.
 */
package com.android.build.gradle

class AppExtension {
    Map sourceSets = [main: [resources: [srcDirs: [] as Set]]]

    void sourceSets(Closure configure) {
        sourceSets.with(configure)
    }
}
