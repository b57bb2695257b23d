/*
 * Stand-in for the Android Gradle plugin's application plugin, which cannot run here without an
 * Android SDK: creates the android extension and an empty generateDebugResources task.
 */
package com.android.build.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class AppPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.create("android", AppExtension)
        project.task('generateDebugResources')
    }
}
