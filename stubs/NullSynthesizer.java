import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in for a sound device, for machines without audio (this one, and CI): a MIDI synthesizer
 * that takes every message and plays nothing, so MMAPI players run their sequences in real time.
 * The start command and the tests make it the default synthesizer.
 */
public class NullSynthesizer extends MidiDeviceProvider implements InvocationHandler {
	static final MidiDevice.Info INFO = new MidiDevice.Info("NullSynthesizer", "stand-in", "silent", "1") {
	};
	private boolean open;

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	public MidiDevice getDevice(MidiDevice.Info info) {
		return (MidiDevice) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Synthesizer.class, Receiver.class }, new NullSynthesizer());
	}

	public Object invoke(Object self, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("open") || name.equals("close")) {
			open = name.equals("open");
		} else if (name.equals("isOpen")) {
			return Boolean.valueOf(open);
		} else if (name.equals("getDeviceInfo")) {
			return INFO;
		} else if (name.equals("getReceiver")) {
			return self;
		} else if (name.equals("getMaxReceivers")) {
			return Integer.valueOf(-1);
		}
		Class type = method.getReturnType();
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == int.class || type == long.class)
			return type == int.class ? (Object) Integer.valueOf(0) : (Object) Long.valueOf(0);
		return null;
	}
}
