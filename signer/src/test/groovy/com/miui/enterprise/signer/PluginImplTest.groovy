/*
 * Writes a one-off Gradle build into a temporary folder, runs the external gradle command on it,
 * and judges the result by console text and generated files. Each test passes a certificate path
 * to gradle(), which returns the merged output once the process has exited.
 */
package com.miui.enterprise.signer

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

// Runs Debian's gradle on a build that applies the stubs/ stand-in and then the plugin, as example/ does.
class PluginImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    private String gradle(File cert) {
        File dir = tmp.newFolder('app')
        // These relative paths resolve against the JVM working directory, so the tests assume they
        // run from the signer module.
        def classes = [new File('../stubs/target/classes'), new File('target/classes')]
        // Escaped \$ leaves the android expression for Gradle to evaluate, while the classpath and
        // cert path are filled in here.
        new File(dir, 'build.gradle').text = """
buildscript { dependencies { classpath files(${classes.collect { "'${it.absolutePath}'" }.join(', ')}) } }
apply plugin: 'com.android.application'
apply plugin: 'com.miui.enterprise.signer'
entCert { cert = file('${cert.absolutePath}') }
println "Resource dirs: \${android.sourceSets.main.resources.srcDirs}"
"""
        Process p = new ProcessBuilder('gradle', '--offline', '-p', dir.path, 'generateDebugResources')
                .redirectErrorStream(true).start()
        // Output is drained before waitFor so a full pipe cannot stall the child; the exit code is
        // ignored.
        String out = p.inputStream.text
        p.waitFor()
        return out
    }

    @Test
    void generateResourcesCopiesCert() {
        File cert = tmp.newFile('enterprise.cer')
        cert.text = 'certificate'
        String out = gradle(cert)
        assert out.contains('MIUI Enterprise Sign START') && out.contains('BUILD SUCCESSFUL')
        assert new File(tmp.root, 'app/build/generated/entcert/META-INF/enterprise.cer').text == 'certificate'
        // The println from the build script must list the generated folder among the resource
        // directories.
        assert out.contains(new File(tmp.root, 'app/build/generated/entcert').path)
    }

    @Test
    void missingCertFailsAndCopiesNothing() {
        // The certificate file is never created.
        String out = gradle(new File(tmp.root, 'none.cer'))
        assert out.contains('Cert file not found') && out.contains('BUILD FAILED')
        assert !new File(tmp.root, 'app/build/generated/entcert/META-INF').exists()
    }
}
