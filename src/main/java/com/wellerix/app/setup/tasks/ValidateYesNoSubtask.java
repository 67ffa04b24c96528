/*
 * Asks a yes/no question through SetupSubtask and turns the typed answer into a Boolean. The
 * number of allowed tries goes to the superclass. A rejected answer prints the checklist message
 * marked as failed.
 */
package com.wellerix.app.setup.tasks;

import com.wellerix.app.display.console.ConsoleOutputStream;
import com.wellerix.app.setup.SetupSubtask;
import com.wellerix.app.setup.exceptions.SetupException;

public class ValidateYesNoSubtask extends SetupSubtask<String, Boolean> {
    private final String prompt;
    private final String checklistMessage;

    public ValidateYesNoSubtask(String prompt, String checklistMessage, int tries) {
        super(tries);
        this.prompt = prompt;
        this.checklistMessage = checklistMessage;
    }

    @Override
    protected String attempt(String[] args) throws Exception {
        return prompt(this.prompt);
    }

    @Override
    protected Boolean validate(String unvalidatedValue) throws Exception {
        // matches checks the whole string, so "y", "Y" and "yes" pass, while "YES" or " y" do not.
        if (unvalidatedValue.matches("[yY]|yes"))
            return true;

        if (unvalidatedValue.matches("[nN]|no"))
            return false;

        // Any other answer, including an empty one, is rejected with this exception.
        throw new SetupException("Invalid Response");
    }

    @Override
    protected void onSuccess(Boolean validatedValue) {
        // Do Nothing
    }

    @Override
    protected void onSingleFailure(int failureNumber, Exception ex) {
        // Shows the checklist message flagged false, then a blank line.
        ConsoleOutputStream.printChecklistItem(checklistMessage, false);
        ConsoleOutputStream.printBlankLine();
    }

    @Override
    protected void onCompleteFailure(Exception ex) {
        ConsoleOutputStream.printBlankLine();
    }

}
