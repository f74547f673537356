// Stand-in for the vendor's logger subscriber interface.
package com.morpho.morphosmart.logger;

public interface ISubscriber {
    void notification(LogLevel logLevel, Object object);
}
