/*
 * Supplies a javax.sound.sampled mixer whose mixer and lines are dynamic proxies answered by one
 * invocation handler, so sound code finds an output device to play through. getMixer returns a
 * proxy Mixer, and each getLine call on it returns a new proxy SourceDataLine with its own state.
 * Writes sleep for as long as the bytes would take to play and advance a frame counter, so
 * positions and timing track real playback. Any method the handler does not name gets a default
 * chosen by its return type.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for the tests on machines without one: its output line takes audio at the rate it
 * would play and discards it, so MIDI players really start, loop and stop.
 */
public class NullMixerProvider extends MixerProvider {

	/**
	 * The empty braces make an anonymous subclass because the Mixer.Info constructor is protected.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Null", "tests", "Discards sound", "1") {
	};
	/**
	 * 44.1 kHz, 16-bit signed little-endian stereo, which makes 4-byte frames.
	 */
	private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
	private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, FORMAT);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer)proxy(Mixer.class);
	}

	private static Object proxy(Class type) {
		return Proxy.newProxyInstance(NullMixerProvider.class.getClassLoader(), new Class[] {type}, new Device());
	}

	private static class Device implements InvocationHandler {
		/**
		 * Each proxy gets its own Device, so open and running flags are per line, not shared with
		 * the mixer.
		 */
		private boolean open, running;
		private AudioFormat format = FORMAT;
		private long frames;

		public Object invoke(Object self, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("write")) {
				int length = ((Integer)args[2]).intValue();
				frames += length / format.getFrameSize();
				// Sleeps bytes / (frame size × frame rate) seconds; for 4410 bytes at the default
				// format, 4410 × 1000 / (4 × 44100) = 25 ms, and frames grows by 1102.
				Thread.sleep((long)(length * 1000L / (format.getFrameSize() * format.getFrameRate())));
				return new Integer(length);
			} else if (name.equals("open")) {
				open = true;
				// open() with no arguments keeps the current format.
				if (args != null && args.length > 0 && args[0] instanceof AudioFormat) {
					format = (AudioFormat)args[0];
				}
			} else if (name.equals("close")) {
				open = false;
			} else if (name.equals("start") || name.equals("stop")) {
				running = name.equals("start");
			} else if (name.equals("isOpen")) {
				return Boolean.valueOf(open);
			} else if (name.equals("isRunning") || name.equals("isActive")) {
				return Boolean.valueOf(running);
			} else if (name.equals("isLineSupported")) {
				// True for Line, DataLine or SourceDataLine requests; a TargetDataLine request
				// gets false.
				return Boolean.valueOf(((Line.Info)args[0]).getLineClass().isAssignableFrom(SourceDataLine.class));
			} else if (name.equals("getLine")) {
				return proxy(SourceDataLine.class);
			} else if (name.equals("getMixerInfo")) {
				return INFO;
			} else if (name.equals("getLineInfo")) {
				return LINE;
			} else if (name.equals("getSourceLineInfo")) {
				return new Line.Info[] {LINE};
			} else if (name.equals("getTargetLineInfo")) {
				return new Line.Info[0];
			} else if (name.equals("getSourceLines") || name.equals("getTargetLines")) {
				return new Line[0];
			} else if (name.equals("getControls")) {
				return new Control[0];
			} else if (name.equals("getFormat")) {
				return format;
			} else if (name.equals("getBufferSize") || name.equals("available")) {
				// A fixed 44100 bytes whatever the format, so a writer never finds the buffer
				// full.
				return new Integer(44100);
			} else if (name.equals("getLongFramePosition")) {
				return new Long(frames);
			} else if (name.equals("getFramePosition")) {
				return new Integer((int)frames);
			} else if (name.equals("getMicrosecondPosition")) {
				// For example, 44100 frames at 44100 Hz give 1,000,000 µs.
				return new Long((long)(frames * 1000000L / format.getFrameRate()));
			} else if (name.equals("hashCode")) {
				return new Integer(System.identityHashCode(self));
			} else if (name.equals("equals")) {
				return Boolean.valueOf(self == args[0]);
			} else if (name.equals("toString")) {
				return "null sound line";
			}
			Class type = method.getReturnType();
			if (type == Boolean.TYPE) {
				return Boolean.FALSE;
			} else if (type == Integer.TYPE) {
				return new Integer(-1);
			} else if (type == Long.TYPE) {
				return new Long(0);
			} else if (type == Float.TYPE) {
				return new Float(-1);
			}
			return null;
		}
	}
}
