package com.quatedor.radar.speedcam;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host. Robolectric leaves the classes of packages named "sun." to the
 * JVM's class loader, so the sun calculator's geo.Position and solar package come from that loader
 * as well, as one loader loads them all on a phone. Every Robolectric class of the project runs
 * with it, as they share one sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("geo.Position").doNotAcquirePackage("solar.").build();
    }
}
