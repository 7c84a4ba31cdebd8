/*
 * Serves the add-in's static UI files from the excel folder under the module's configured resource
 * path. It wraps the REST handler, so every request first passes a Host header check. Each
 * response then gets the build-version and security headers before being served or passed on.
 */
package com.lanlafen.mi.n6platform.excel.restserver;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.cloud.meta.MetaData;
import com.markit.n6platform.cloud.meta.MetaDataProvider;
import com.markit.n6platform.server.core.config.N6Module;
import com.markit.n6platform.server.core.config.ServerInfoProvider;
import com.markit.n6platform.server.core.config.internal.ModuleConfiguration;
import com.lanlafen.mi.n6platform.excel.ExcelModule;

import java.util.Objects;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.HostPort;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;

@Singleton
public class CustomResourceHandler extends ResourceHandler {

    private final ServerInfoProvider serverInfoProvider;
    private final MetaDataProvider metaDataProvider;

    @Inject
    public CustomResourceHandler(final ModuleConfiguration moduleConfiguration, final ServerInfoProvider serverInfoProvider,
                                 final MetaDataProvider metaDataProvider) {

        // The resource path comes from the module named as the Excel add-in; a missing module or
        // path fails construction here.
        N6Module currentModule = moduleConfiguration.getModules().stream().filter(module -> module.getName().equals(ExcelModule.EXCEL_ADD_IN_NAME)).findFirst().orElse(null);
        String resourcePath = currentModule != null ? currentModule.getResourcePath() : null;
        Objects.requireNonNull(resourcePath, "Resource path not configured in N6 Module.");
        // Resolves the path through the class loader and appends the excel folder, giving the URL
        // the UI files are served from.
        String uiResourcePath = this.getClass().getClassLoader().getResource(resourcePath).toExternalForm() + "/excel/";
        ResourceFactory resourceFactory = ResourceFactory.of(this);
        Resource classLoaderResource = resourceFactory.newClassLoaderResource(uiResourcePath, false);
        // Falls back to a plain resource when the class-loader lookup yields nothing.
        Resource resource = (classLoaderResource != null) ? classLoaderResource : resourceFactory.newResource(uiResourcePath);

        // If the folder does not exist no base resource is set and the handler is still
        // constructed.
        if (resource != null && resource.exists()) {
            setBaseResource(resource);
        }
        this.serverInfoProvider = serverInfoProvider;
        this.metaDataProvider = metaDataProvider;
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        var host = request.getHeaders().get("Host");
        // Runs before any header is added; a host other than "localhost", or than a name inside the
        // deployment's domain that starts with "excel" or contains "addin" or "add-in", throws
        // instead of getting a response.
        checkHost(host);

        // Headers are added before delegating, so they also appear on responses produced by the
        // wrapped REST handler.
        response.getHeaders().add("X-IHSMEX6-REQUUID", "0");
        response.getHeaders().add("Server", "IHSMExcelServer/"+this.serverInfoProvider.getBuildNumber());
        response.getHeaders().add("X-IHSMEX6-VERSION", "IHSMExcelServer/"+this.serverInfoProvider.getBuildNumber());
        response.getHeaders().add("X-IHSMEX6-CVERSION", "IHSMExcelServer/"+System.getenv("DEPLOY_MODULE_VERSION"));
        response.getHeaders().add("Referrer-Policy", "no-referrer");
        response.getHeaders().add("X-Frame-Options", "DENY");
        response.getHeaders().add("X-Content-Type-Options", "nosniff");
        response.getHeaders().add("X-XSS-Protection", "1; mode=block");
        response.getHeaders().add("Cache-control", "no-store, no-cache ");
        response.getHeaders().add("Pragma", "no-cache");
        response.getHeaders().add("Content-Security-Policy", "default-src 'none'; " +
                "script-src 'self' 'unsafe-inline' 'unsafe-eval'; " +
                "connect-src 'self'; " +
                "img-src 'self' https://www.google.com " +
                "https://cms.jibecdn.com; " +
                "style-src 'self' 'unsafe-inline'; " +
                "font-src 'self' https://fonts.gstatic.com; " +
                "frame-ancestors 'none'");

        response.getHeaders().add("Strict-Transport-Security", "max-age=31536000; includeSubDomains; preload");

        // Serves a matching static file or passes the request to the wrapped handler.
        return super.handle(request, response, callback);
    }

    private void checkHost(String host) {
        // The name is compared without its port; a request without a Host header is refused too.
        String name = host == null ? "" : new HostPort(host).getHost();
        // With a domain of example.com, excel.example.com and my-add-in.example.com pass and
        // excel.other.com fails. If the domain metadata is null, only localhost passes.
        String domain = metaDataProvider.getMetaData(MetaData.DEPLOYMENT_DOMAIN);
        boolean addinName = domain != null && name.endsWith("." + domain)
                && (name.startsWith("excel") || name.contains("addin") || name.contains("add-in"));
        if (!name.equals("localhost") && !addinName) {
            throw new IllegalArgumentException("Not a valid host header value: "+host);
        }
    }

    private String fetchRootURL(Request request) {
        String scheme = request.getHttpURI().getScheme();
        String host = request.getHttpURI().getHost();
        return scheme+"://"+host;
    }
}
