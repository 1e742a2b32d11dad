// Stand-in for the host: an event bus that calls the @SubscribeEvent methods of registered objects.
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class EventBus {
    private final List<Listener> listeners = new ArrayList<Listener>();

    private static class Listener {
        final Object target;
        final Method method;
        final EventPriority priority;

        Listener(Object target, Method method, EventPriority priority) {
            this.target = target;
            this.method = method;
            this.priority = priority;
        }
    }

    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe != null && method.getParameterTypes().length == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                listeners.add(new Listener(target, method, subscribe.priority()));
            }
        }
        Collections.sort(listeners, new Comparator<Listener>() {
            public int compare(Listener a, Listener b) {
                return a.priority.compareTo(b.priority);
            }
        });
    }

    public void unregister(Object target) {
        for (Iterator<Listener> it = listeners.iterator(); it.hasNext();) {
            if (it.next().target == target) it.remove();
        }
    }

    /**
     * Calls every listener of the event's type, highest priority first, until one cancels it.
     * @return true if the event was cancelled
     */
    public boolean post(Event event) {
        // Stops calling listeners at the first cancellation, whereas Forge still calls the
        // remaining listeners that subscribe with receiveCanceled.
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            if (event.isCanceled()) break;
            if (!listener.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                listener.method.invoke(listener.target, event);
            } catch (InvocationTargetException e) {
                // Wraps the listener's exception in a new RuntimeException, whereas Forge rethrows
                // an unchecked exception as it is.
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return event.isCanceled();
    }
}
