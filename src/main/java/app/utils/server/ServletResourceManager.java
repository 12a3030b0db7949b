/*
 * Keeps the three metric binders handed over at construction and closes each of them when the
 * servlet context is destroyed, so they stop recording once the context stops; initialization does
 * nothing.
 */
package app.utils.server;

import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.logging.Log4j2Metrics;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Closes the metric binders that {@link AppJetty#addPrometheusServlet} opened when the context is destroyed. */
public class ServletResourceManager implements ServletContextListener {
    private final JvmGcMetrics jvmGcMetrics;
    private final JvmHeapPressureMetrics jvmHeapPressureMetrics;
    private final Log4j2Metrics log4j2Metrics;

    public ServletResourceManager(JvmGcMetrics jvmGcMetrics, JvmHeapPressureMetrics jvmHeapPressureMetrics, Log4j2Metrics log4j2Metrics) {
        this.jvmGcMetrics = jvmGcMetrics;
        this.jvmHeapPressureMetrics = jvmHeapPressureMetrics;
        this.log4j2Metrics = log4j2Metrics;
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // After these closes, log events are no longer counted, which
        // AppJettyTest.metricBindersCloseWithTheContext checks through the log4j2 counter.
        jvmGcMetrics.close();
        jvmHeapPressureMetrics.close();
        log4j2Metrics.close();
    }
}
