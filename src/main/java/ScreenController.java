/*
 * Lazily created singleton that builds an LCDUI form chosen by canvas.screenState, sound settings
 * in state 4 or name entry in state 9, and handles its commands. buildMenu must run first.
 * commandAction then stores the choice in the MIDlet's active flag, or in the last unit of
 * GameScreen.instance.allUnits. Finally handleCommand clears the form, resets screenState to 0,
 * drops the singleton and shows the canvas again.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ScreenController implements CommandListener {
    GameCanvas canvas;
    static ScreenController instance = null;
    public Form form;
    Command backCommand, okCommand;
    ChoiceGroup soundChoice = null;
    TextField nameField;

    public ScreenController(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public static ScreenController getInstance(GameCanvas canvas) {
        if (instance == null) {
            instance = new ScreenController(canvas);
        }
        return instance;
    }

    /**
     * Requires screenState 4 or 9, the only states that create the form used below.
     */
    public void buildMenu() {
        backCommand = new Command("返回", Command.SCREEN, 1);
        
        switch (canvas.screenState) {
            case 4:
                showSoundSettings();
                break;
            case 9:
                showNameForm();
                break;
        }
        
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    void showNameForm() {
        form = new Form("请输入你的战士名字");
        okCommand = new Command("确定", Command.SCREEN, 1);
        // The name is limited to three characters; constraint 0 accepts any text.
        nameField = new TextField("名字", "", 3, 0);
        form.append(nameField);
        form.addCommand(okCommand);
    }

    void showSoundSettings() {
        form = new Form("游戏设置");
        okCommand = new Command("确定", Command.SCREEN, 1);
        soundChoice = new ChoiceGroup("声音开关", Choice.EXCLUSIVE);
        soundChoice.append("开", null);
        soundChoice.append("关", null);
        // Preselects the option that matches the current active flag.
        if (canvas.midlet.active) {
            soundChoice.setSelectedIndex(0, true);
        } else {
            soundChoice.setSelectedIndex(1, true);
        }
        form.append(soundChoice);
        form.addCommand(okCommand);
    }

    public void commandAction(Command command, Displayable displayable) {
        switch (canvas.screenState) {
            case 4:
                if (command.equals(okCommand)) {
                    canvas.midlet.active = soundChoice.getSelectedIndex() == 0;
                }
                // Passing backCommand makes handleCommand's okCommand check fail, so this state's
                // null nameField is never read.
                handleCommand(backCommand, displayable);
                break;
            case 9:
                handleCommand(command, displayable);
                break;
        }
    }

    void handleCommand(Command command, Displayable displayable) {
        if (command.equals(okCommand)) {
            // Blank or whitespace-only input leaves the unit's existing name unchanged.
            String text = nameField.getString().trim();
            if (!text.equals("")) {
                ((BattleUnit) GameScreen.instance.allUnits
                        .elementAt(GameScreen.instance.allUnits.size() - 1)).nameText = text;
            }
        }

        closeScreen();
        canvas.setFullScreenMode(true);
        canvas.midlet.display.setCurrent(canvas);
    }

    private void closeScreen() {
        // This runs before screenState is reset to 0, so the fields of the state being closed are
        // the ones cleared.
        switch (canvas.screenState) {
            case 4:
                clearSoundFields();
                break;
            case 9:
                clearNameFields();
                break;
        }
        canvas.screenState = 0;

        form = null;
        // Dropping the singleton makes the next getInstance build a new controller.
        instance = null;
        System.gc();
    }

    private void clearNameFields() {
        okCommand = null;
        nameField = null;
    }

    private void clearSoundFields() {
        okCommand = null;
        soundChoice = null;
    }
}
