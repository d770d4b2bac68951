/*
 * Holds the command-line options that change how resources are processed.
 */
package classes;

final class BuildOptions {

    final boolean rewriteXmx;

    BuildOptions(boolean rewriteXmx) {
        this.rewriteXmx = rewriteXmx;
    }
}
