/*
 * Supplies the configurator that sends ASM transform setup to the variant's instrumentation API.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.AndroidPluginVersion;

public class AsmVariantConfiguratorFactory {


    public AsmVariantConfigurator createAsmVariantConfigurator(AndroidPluginVersion agpVersion){
            return new AsmVariantConfiguratorAgp();
    }
}
