// Stand-in for the vendor's logger: hands each line to every subscriber.
package com.morpho.morphosmart.logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {
    private static final Logger instance = new Logger();
    private static final List<ISubscriber> subscribers = new CopyOnWriteArrayList<>();

    public static Logger getInstance() {
        return instance;
    }

    public static void subscribe(ISubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public static void unsubscribe(ISubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public void log(LogLevel logLevel, Object object) {
        for (ISubscriber subscriber : subscribers) {
            subscriber.notification(logLevel, object);
        }
    }
}
