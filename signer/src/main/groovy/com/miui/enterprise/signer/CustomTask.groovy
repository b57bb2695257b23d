/*
 * Gradle task that checks the certificate set in entCert exists, creates its destination directory
 * and copies the certificate there, between printed banners.
 */
package com.miui.enterprise.signer

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class CustomTask extends DefaultTask {
    /**
     * PluginImpl sets this to build/generated/entcert/META-INF before the task runs.
     */
    public File destDir

    void setDestDir(File dir) {
        destDir = dir
    }

    File getDestDir() {
        return destDir
    }

    @TaskAction
    def doExecute() {
        println('+-----------------------------------------------------------------------------+')
        println('|                     MIUI Enterprise Sign START                              |')
        println('+-----------------------------------------------------------------------------+')

        // Stops the build before anything is created when the certificate file is missing.
        if (!project.entCert.cert.exists()) {
            throw new IllegalArgumentException("Cert file not found")
        }

        destDir.mkdirs()

        project.copy() {
            from project.entCert.cert
            // Reads the entSign task's directory, which is this task's destDir when this is the
            // registered entSign task.
            into project.entSign.getDestDir()
        }

        println("Copy ${project.entCert.cert} to ${destDir}")

        println('+-----------------------------------------------------------------------------+')
        println('|                      MIUI Enterprise Sign END                               |')
        println('+-----------------------------------------------------------------------------+')
    }
}
