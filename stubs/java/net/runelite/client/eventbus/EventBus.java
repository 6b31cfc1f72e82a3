/* Stand-in of the host's event bus for this project: @Subscribe methods called synchronously by the event's type. */
package net.runelite.client.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class EventBus
{
	private static final Logger log = LoggerFactory.getLogger(EventBus.class);

	private static final class Subscriber
	{
		private final Object target;
		private final Method method;
		private final Class<?> type;

		private Subscriber(Object target, Method method)
		{
			this.target = target;
			this.method = method;
			this.type = method.getParameterTypes()[0];
		}
	}

	private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

	/** Subscribes every one-argument @Subscribe method of the object and of its superclasses. */
	public void register(Object object)
	{
		for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass())
		{
			for (Method method : type.getDeclaredMethods())
			{
				if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1)
				{
					method.setAccessible(true);
					subscribers.add(new Subscriber(object, method));
				}
			}
		}
	}

	public void unregister(Object object)
	{
		subscribers.removeIf(subscriber -> subscriber.target == object);
	}

	/** Calls each subscriber of the event's type in this thread before returning; a failing one is logged. */
	public void post(Object event)
	{
		for (Subscriber subscriber : subscribers)
		{
			if (!subscriber.type.isInstance(event))
			{
				continue;
			}
			try
			{
				subscriber.method.invoke(subscriber.target, event);
			}
			catch (InvocationTargetException e)
			{
				log.warn("Subscriber {} failed on {}", subscriber.method, event.getClass().getSimpleName(), e.getCause());
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}
