import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts one of the suite's MIDlets in MicroEmulator, headless and in this JVM, and reaches the
 * classes it loaded: their statics live in the MIDlet's class loader, not in the test's copies.
 */
final class Emu {
  final Object midlet;
  final ClassLoader loader;

  Emu(String midletClass) {
    this("target/classes", midletClass);
  }

  Emu(String classPath, String midletClass) {
    // Headless.main starts the MIDlet from that class path, and the current MIDlet is read right
    // after it returns.
    Headless.main(new String[] { "--appclasspath", classPath, midletClass });
    midlet = MIDletBridge.getCurrentMIDlet();
    // Every type, get and set goes through this loader, because the MIDlet's statics live in its
    // copy of the classes.
    loader = midlet.getClass().getClassLoader();
  }

  private Emu(Object midlet) {
    this.midlet = midlet;
    loader = midlet.getClass().getClassLoader();
  }

  /** Launches the MIDlet anew in the same emulator, after it ended; record stores stay. */
  Emu restart() throws Exception {
    // Found by name and argument count like any other call, so the first initMIDlet with one
    // parameter is the one invoked.
    call(MIDletBridge.getMicroEmulator(), "initMIDlet", true);
    return new Emu(MIDletBridge.getCurrentMIDlet());
  }

  Class<?> type(String name) throws Exception {
    // Initialising here runs the class's static initialisers in the MIDlet's loader before any
    // field is read.
    return Class.forName(name, true, loader);
  }

  Object get(String cls, String field) throws Exception {
    return field(type(cls), field).get(null);
  }

  Object get(Object target, String field) throws Exception {
    return field(target.getClass(), field).get(target);
  }

  void set(String cls, String field, Object value) throws Exception {
    field(type(cls), field).set(null, value);
  }

  void set(Object target, String field, Object value) throws Exception {
    field(target.getClass(), field).set(target, value);
  }

  /** Calls the static method of that name and number of arguments. */
  Object call(String cls, String method, Object... args) throws Exception {
    return invoke(type(cls), null, method, args);
  }

  Object call(Object target, String method, Object... args) throws Exception {
    return invoke(target.getClass(), target, method, args);
  }

  private static Object invoke(Class<?> c, Object target, String name, Object[] args)
    throws Exception {
    // Walks up through the superclasses. Overloads with the same argument count are not told
    // apart, and the first one found is invoked.
    for (; c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
          return open(m).invoke(target, args);
    throw new NoSuchMethodException(name);
  }

  private static Field field(Class<?> c, String name) throws Exception {
    for (; c != null; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
        if (f.getName().equals(name))
          return open(f);
    throw new NoSuchFieldException(name);
  }

  private static <T extends AccessibleObject> T open(T member) {
    // Needed for private members of the MIDlet's classes.
    member.setAccessible(true);
    return member;
  }

  /** The colour of one pixel of an image. */
  static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte, so an opaque 0xFF102040 reads as 0x102040.
    return rgb[0] & 0xFFFFFF;
  }

  /** Waits up to ms milliseconds for the condition, and says whether it came true. */
  static boolean until(long ms, Callable<Boolean> condition) throws Exception {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;
      Thread.sleep(20))
      if (condition.call())
        return true;
    // One last check after the deadline, so a condition that came true during the final 20 ms
    // sleep still counts. A zero or negative wait checks just once.
    return condition.call();
  }
}
