package oracle.dbtools.raptor.newscriptrunner;

/**
 * Asks the user for a value.
 */
public interface IGetPromptedFieldProvider {
    String getPromptedField(ScriptRunnerContext ctx, String prompt, boolean hide);
}
