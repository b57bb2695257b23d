/*
 * Wires certificate packaging into an Android app build: creates the entCert extension and entSign
 * task, points the task at a generated META-INF directory, and makes generate...Resources tasks
 * depend on the copy.
 */
package com.miui.enterprise.signer

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class PluginImpl implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.create("entCert", PluginExtension)
        CustomTask customTask = project.task('entSign', type: CustomTask)

        // resDir becomes a resource root, so the copied file is packaged under META-INF.
        def resDir = new File(project.buildDir, "generated/entcert")
        def destDir = new File(resDir, 'META-INF/')

        // Checked at apply time, so the app plugin must be applied first for the resource root to
        // be added.
        if (project.plugins.hasPlugin(AppPlugin)) {
            project.extensions.getByType(AppExtension).sourceSets {
                main.resources.srcDirs += resDir
            }
        }

        customTask.setDestDir(destDir)
        // Resource generation tasks must run after the certificate has been copied
        project.afterEvaluate {
            project.tasks.findAll { task ->
                task.name.startsWith("generate") && task.name.endsWith("Resources")
            } .each { t ->
                t.dependsOn customTask
            }
        }
    }
}
