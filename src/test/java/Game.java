import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Reflection on the classes of the started MIDlet (StartTest.midlet), which its own class loader
 * loads; the tests that reach into the game extend it.
 */
class Game {
    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, StartTest.midlet.getClass().getClassLoader());
    }

    /**
     * Calls the game's static method of that name whose parameters take the arguments, through a
     * method handle: Method.invoke's generated accessors can't be loaded beside the MIDlet's
     * class loader.
     */
    static Object call(String className, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? Object.class : args[i].getClass();
        }
        for (Method m : type(className).getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                MethodHandle handle;
                try {
                    handle = MethodHandles.publicLookup().unreflect(m).asType(MethodType.methodType(Object.class, types));
                } catch (WrongMethodTypeException wrongOverload) {
                    continue; // another member of the same name and arity
                }
                try {
                    return handle.invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new Exception(t);
                }
            }
        }
        throw new NoSuchMethodException(className + "." + name);
    }

    static Object field(Object owner, String name) throws Exception {
        return owner.getClass().getField(name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        owner.getClass().getField(name).set(owner, value);
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) field(owner, name)).intValue();
    }

    static Object ref(Object owner, int i) throws Exception {
        return ((Object[]) field(owner, "refs"))[i];
    }

    static int[] ints(Object owner) throws Exception {
        return (int[]) field(owner, "ints");
    }

    /** The durations the game asks the device to vibrate for while steps runs. */
    static Vector<Object> vibrations(Callable<?> steps) throws Exception {
        final Device device = DeviceFactory.getDevice();
        final Vector<Object> asked = new Vector<Object>();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        asked.addElement(args[0]);
                    }
                    return method.invoke(device, args);
                }));
        try {
            steps.call();
        } finally {
            DeviceFactory.setDevice(device);
        }
        return asked;
    }
}
