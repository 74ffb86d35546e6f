/*
 * Boots MicroEmulator's headless device once per JVM, so every test class can call start. It
 * reaches the private emulator field of Headless by reflection and passes it the command-line
 * style parameters and the default device entry.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/* Test support: MicroEmulator's headless device at 240x320, with an in-memory record store, and no MIDlet started */
class Emulator {
	static boolean started;

	static synchronized void start() throws Exception {
		if (started)
			return;
		Headless headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		params.add("--resizableDevice");
		params.add("240");
		params.add("320");
		((Common) field.get(headless)).initParams(params,
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// The flag is set only after initParams returns, so a start that throws is tried again on
		// the next call.
		started = true;
	}
}
