/*
 * Stand-in for Oracle's secret store tool (mkstore, oracle.security.pki.OracleSecretStoreTextUI of oraclepki), which
 * can't be had here. It prints its usage for "help" or no arguments, and otherwise what it was asked, and does
 * nothing; then it exits as the real tool does.
 */
package oracle.security.pki;

public class OracleSecretStoreTextUI {
    public static void main(String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            System.out.println("mkstore: Oracle's secret store tool (a stand-in here: the tool is not part of this build)");
            System.out.println("Usage: mkstore <argument> <argument> ...");
            System.exit(0);
        }
        System.out.println("mkstore: asked to run with: " + String.join(" ", args));
        System.out.println("mkstore: Oracle's tool is not part of this build; nothing was done");
        System.exit(1);
    }
}
