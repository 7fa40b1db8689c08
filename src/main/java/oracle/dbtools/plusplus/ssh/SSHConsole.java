package oracle.dbtools.plusplus.ssh;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.IGetPromptedFieldProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.cmdline.handlers.SQLCliPromptedAcceptProvider;

import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.session.SessionContext;

/**
 * Builds the user interaction and key passphrase callbacks for an SSH session. All input goes
 * through one shared prompt provider.
 */
public final class SSHConsole {

  private final ScriptRunnerContext ctx;

  /**
   * Holds a single SQLCliPromptedAcceptProvider, created on first use and shared by every console.
   */
  private static class PromptHolder {

    final static PromptHolder INSTANCE = new PromptHolder();

    public static String getPromptedValue(ScriptRunnerContext ctx, String prompt, boolean hide) {
      return INSTANCE._getPromptedValue(ctx, prompt, hide);
    }

    private IGetPromptedFieldProvider provider;

    private PromptHolder() {
      this.provider = new SQLCliPromptedAcceptProvider();
    }

    private String _getPromptedValue(ScriptRunnerContext ctx, String prompt, boolean hide) {
      return provider.getPromptedField(ctx, prompt, hide);
    }

  }

  public SSHConsole(ScriptRunnerContext ctx) {
    this.ctx = ctx;
  }

  public UserInteraction getUserInteraction() {
    return new UserInteraction() {
      @Override
      public boolean isInteractionAllowed(ClientSession session) {
        // Always allows interaction, so keyboard-interactive and password prompts reach the user.
        return true;
      }

      @Override
      public void serverVersionInfo(ClientSession session, List<String> lines) {
        // A null list writes nothing, not even the heading line.
        if (lines != null) {
          ctx.write("Extended server version info\n");
          for (String line : lines) {
            ctx.write(line);
            ctx.write("\n");
          }
        }
      }

      /**
       * Shown during authentication with the remote server
       *
       * @param session   The {@link ClientSession}
       * @param banner    Banner message
       * @param lang      Language tag - may be {@code null}/empty
       */
      @Override
      public void welcome(ClientSession session, String banner, String lang) {
        ctx.write(banner + "\n");
      }

      /**
       * Invoked during password-based authentication - if {@link #isInteractionAllowed(ClientSession)}
       * returns {@code true}
       *
       * @param session     The {@link ClientSession}
       * @param name        Interaction name - may be {@code null}/empty
       * @param instruction Instruction - may be {@code null}/empty
       * @param lang        Language tag - may be {@code null}/empty
       * @param prompt      Textual prompts - may be {@code null}
       * @param echo        An indicator if the remote server expect echoing the
       *                    typed input or hiding it - each index in this array corresponds to
       *                    the same index in the {@code prompt} array
       * @return An array of answers - if {@code null} then interaction is
       * aborted.
       */
      @Override
      public String[] interactive(ClientSession session, String name, String instruction, String lang, String[] prompt, boolean[] echo) {
        String[] result = {};
        // No prompts gives an empty array rather than null, because null would abort the
        // interaction.
        if ((prompt == null) || (prompt.length <= 0)) {
          return result;
        } else {
          // The instruction is written even when empty; a null one prints as the text "null".
          ctx.write(instruction + "\n");
        }

        result = new String[prompt.length];
        for (int i = 0; i < prompt.length; i++) {
          // Echo false means the answer must be hidden, so it is inverted into the hide flag. Echo
          // must be at least as long as prompt.
          result[i] = PromptHolder.getPromptedValue(ctx, prompt[i], !echo[i]);
        }

        return result;
      }

      @Override
      public String getUpdatedPassword(ClientSession session, String prompt, String lang) {
        // A new password is always read with hidden input.
        return PromptHolder.getPromptedValue(ctx, prompt, true);
      }
    };
  }

  public FilePasswordProvider getPasswordProvider() {
    // Asks for the passphrase of an encrypted key file with hidden input. The prompt names the key
    // resource.
    return (SessionContext session, NamedResource resource, int index) -> PromptHolder.getPromptedValue(this.ctx, "Enter passphrase for key '" + resource.getName() + "'", true);
  }
}
