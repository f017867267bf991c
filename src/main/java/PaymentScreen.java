import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Offers the purchase that unlocks the stages after the first. Buy starts it on the canvas's
 * loading screen; back returns to the title menu.
 */
public class PaymentScreen extends Form implements CommandListener {

	Command buyCommand = new Command("购买", Command.OK, 1);
	Command backCommand = new Command("返回", Command.BACK, 1);

	public PaymentScreen() {
		super("开启后续关卡");
		append("试玩关卡已经结束。购买后即可继续后面的全部关卡，费用由短信支付。");
		addCommand(buyCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		try {
			if (command == buyCommand) {
				Main.canvas.changeScreen((byte)1);
			} else {
				Main.canvas.returnToMainMenu();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		Main.display.setCurrent(Main.canvas);
	}
}
