/*
 * Stand-in for Oracle's PKI tool (orapki, oracle.security.pki.textui.OraclePKITextUI of oraclepki), which can't be
 * had here. It prints its usage for "help" or no arguments, and otherwise what it was asked, and does nothing; then it
 * exits as the real tool does.
 */
package oracle.security.pki.textui;

public class OraclePKITextUI {
    public static void main(String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            System.out.println("orapki: Oracle's PKI tool (a stand-in here: the tool is not part of this build)");
            System.out.println("Usage: orapki <argument> <argument> ...");
            System.exit(0);
        }
        System.out.println("orapki: asked to run with: " + String.join(" ", args));
        System.out.println("orapki: Oracle's tool is not part of this build; nothing was done");
        System.exit(1);
    }
}
