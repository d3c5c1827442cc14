/*
 * Collects a player name and password, hands them to GameCore through static fields, then wakes a
 * thread waiting on GameCore.waitLock and returns to the game screen. OK is checked first: at
 * least one field must be non-empty and the name must pass isValidInput, otherwise an error Alert
 * is shown instead.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/*
 * Form for entering a name and a password.
 */
public final class InputForm extends Form implements CommandListener {

    private Command okCommand;
    private Command backCommand;

    /**
     * Static, so each new InputForm replaces the fields that commandAction reads.
     */
    private static TextField nameField;
    private static TextField passwordField;

    public InputForm() {
        // s32 = form title
        super(Panel.translate("s32"));
        buildFields();
        okCommand = new Command("OK", Command.OK, 1);
        backCommand = new Command(Panel.translate("BACK"), Command.BACK, 2);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    private void buildFields() {
        try {
            // The name is limited to 8 characters and the password to 10; an exception while
            // building is swallowed, leaving the form with only the items added before it.
            nameField = new TextField(Panel.translate("s33"), "", 8, TextField.URL);
            passwordField = new TextField(Panel.translate("s34"), "", 10, TextField.PASSWORD);
            append(Panel.translate("g150"));
            append(nameField);
            append(passwordField);
        } catch (Exception e) {
        }
    }

    // checks each char is alphanumeric or dash
    private static boolean isValidInput(String input) {
        // Scans left to right and stops at the first character outside -, 0-9, A-Z and a-z; e.g.
        // "AB-3" returns true, while "A_B" returns false at index 1.
        boolean valid = true;
        int i = 0;
        // An empty name is invalid, so OK with only a password filled in reaches the g158 alert.
        if (input.length() == 0) {
            return false;
        }
        do {
            valid = (input.charAt(i) == '-'
                    || (input.charAt(i) >= '0' && input.charAt(i) <= '9')
                    || (input.charAt(i) >= 'A' && input.charAt(i) <= 'Z')
                    || (input.charAt(i) >= 'a' && input.charAt(i) <= 'z'));
            i++;
        } while (i < input.length() && valid);
        return valid;
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd != okCommand) {
            if (cmd == backCommand) {
                // Both BACK and a valid OK wake one thread waiting on GameCore.waitLock; BACK does
                // so without touching playerName or playerPassword.
                synchronized (GameCore.waitLock) {
                    GameCore.waitLock.notify();
                }
                GameMidlet.instance.showGameScreen(false);
            }
            return;
        }

        // at least one field must be filled in
        boolean hasName = nameField.getString().length() > 0;
        boolean hasPassword = passwordField.getString().length() > 0;
        if (hasName | hasPassword) {
            if (isValidInput(nameField.getString())) {
                // The name is stored upper-cased, while the password is kept exactly as typed.
                GameCore.playerName = nameField.getString().toUpperCase();
                GameCore.playerPassword = passwordField.getString();
                synchronized (GameCore.waitLock) {
                    GameCore.waitLock.notify();
                }
                GameMidlet.instance.showGameScreen(false);
                return;
            }
            // g158 = shown when the name is not valid
            Alert err = new Alert("Error", Panel.translate("g158"), null, AlertType.ERROR);
            // Shown for 30000 ms; an Alert passed to setCurrent returns to the form when
            // dismissed.
            err.setTimeout(30000);
            GameMidlet.instance.showDisplayable(err);
            return;
        }

        // g159 = shown when both fields are empty
        Alert err = new Alert("Error", Panel.translate("g159"), null, AlertType.ERROR);
        err.setTimeout(30000);
        GameMidlet.instance.showDisplayable(err);
    }
}
