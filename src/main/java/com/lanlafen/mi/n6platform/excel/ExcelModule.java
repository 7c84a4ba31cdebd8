/*
 * Guice module that declares the add-in's bindings and the names, image and resource path it
 * presents to the platform. Nearly every component is bound as an eager singleton, so all of them
 * are built when the injector is created; the ObjectMapper is bound to one prebuilt instance, and
 * GuiceBridgeBinder is produced from the injector by a provider method.
 */
package com.lanlafen.mi.n6platform.excel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.markit.n6platform.server.core.config.N6Module;
import com.lanlafen.mi.n6platform.excel.common.checks.JobCheck;
import com.lanlafen.mi.n6platform.excel.common.content.LoginContentGenerator;
import com.lanlafen.mi.n6platform.excel.common.utils.NodeMetaData;
import com.lanlafen.mi.n6platform.excel.filter.ReqForwarderConfigManager;
import com.lanlafen.mi.n6platform.excel.filter.RequestForwarder;
import com.lanlafen.mi.n6platform.excel.handlers.DividendsHandler;
import com.lanlafen.mi.n6platform.excel.handlers.FixedIncomeHandler;
import com.lanlafen.mi.n6platform.excel.handlers.GetLastCursorHandler;
import com.lanlafen.mi.n6platform.excel.handlers.PreLoginHandler;
import com.lanlafen.mi.n6platform.excel.jobs.dictcasemapper.DictionaryFieldsCaseMapper;
import com.lanlafen.mi.n6platform.excel.jobs.metadatadict.MetaDataDictUpdater;
import com.lanlafen.mi.n6platform.excel.jobs.namespacecursor.NamespaceCursorUpdater;
import com.lanlafen.mi.n6platform.excel.n6restclient.ApiClient;
import com.lanlafen.mi.n6platform.excel.n6restclient.ExcelLookupUser;
import com.lanlafen.mi.n6platform.excel.n6restclient.HttpClientProvider;
import com.lanlafen.mi.n6platform.excel.n6restclient.OktaClientProvider;
import com.lanlafen.mi.n6platform.excel.rediscache.ExcelJedis;
import com.lanlafen.mi.n6platform.excel.restserver.AddinRestServer;
import com.lanlafen.mi.n6platform.excel.restserver.GuiceBridgeBinder;
import com.lanlafen.mi.n6platform.excel.restserver.ObjectMapperProvider;

public class ExcelModule extends N6Module {

    public static final String EXCEL_ADD_IN_NAME = "ExcelAddIn";

    /**
     * Eager binding is what makes constructor side effects happen without anyone requesting the
     * object: JobCheck registers its monitor check and ApplicationController joins the lifecycle
     * inside their constructors, so binding either lazily would leave those registrations undone
     * until first injection.
     */
    public void configureBindings() {
        // Common Modules
        bind(LoginContentGenerator.class).asEagerSingleton();
        // Building JobCheck eagerly registers the job error check at startup, before any job can
        // report a failure.
        bind(JobCheck.class).asEagerSingleton();

        // Rest Server Module
        bind(AddinRestServer.class).asEagerSingleton();
        // REST resources parse requests with the application's configured mapper.
        bind(ObjectMapper.class).toInstance(new ObjectMapperProvider().getContext(ObjectMapper.class));

        bind(NodeMetaData.class).asEagerSingleton();
        bind(HttpClientProvider.class).asEagerSingleton();
        bind(ApiClient.class).asEagerSingleton();
        // Must stay eager, because ApplicationController is only registered for start and shutdown
        // once its constructor has run.
        bind(ApplicationController.class).asEagerSingleton();
        bind(ExcelJedis.class).asEagerSingleton();
        bind(ExcelLookupUser.class).asEagerSingleton();
        bind(OktaClientProvider.class).asEagerSingleton();
        bind(MetaDataDictUpdater.class).asEagerSingleton();
        bind(DictionaryFieldsCaseMapper.class).asEagerSingleton();
        bind(NamespaceCursorUpdater.class).asEagerSingleton();
        bind(ReqForwarderConfigManager.class).asEagerSingleton();
        bind(RequestForwarder.class).asEagerSingleton();
        bind(PreLoginHandler.class).asEagerSingleton();
        bind(GetLastCursorHandler.class).asEagerSingleton();
        bind(FixedIncomeHandler.class).asEagerSingleton();
        bind(DividendsHandler.class).asEagerSingleton();
    }

    @Provides
    @Inject
    public GuiceBridgeBinder providesBridge(Injector injector) {
        return new GuiceBridgeBinder(injector);
    }

    @Override
    public String getName() {
        // The same constant names the functional area, so incidents and the module share one name.
        return EXCEL_ADD_IN_NAME;
    }

    public String getShortName() {
        return "E6-Add-In";
    }

    public String getImage() {
        return "/images/excel_icon.png";
    }

    @Override
    public String getResourcePath() {
        // The module's package written with slashes, as a resource path rather than a dotted name.
        return "com/lanlafen/mi/n6platform/excel";
    }
}
