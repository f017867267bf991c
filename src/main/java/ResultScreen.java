/*
 * A form telling the player the SMS purchase failed; any command it receives sends the canvas back
 * to its title menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Says that the purchase failed; its command returns to the title menu.
 */
public class ResultScreen extends Form implements CommandListener {

	Command backCommand = new Command("返回", Command.BACK, 1);

	public ResultScreen() {
		super("购买失败");
		append("短信没有发送成功，本次购买未完成。");
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		try {
			Main.canvas.returnToMainMenu();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Runs after the try, so the canvas replaces this form even when returnToMainMenu throws.
		Main.display.setCurrent(Main.canvas);
	}
}
