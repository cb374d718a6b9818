/*
 * Checks, under Robolectric, that the resource ids compiled into the process-button library's R
 * class resolve through the application's resources to entries of the same type and name. It first
 * checks ResourcesUtils.getResourceId for one drawable name. It then walks every nested R class
 * except styleable and checks each field.
 */
package com.belrarix.newsApp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belrarix.newsApp.utils.ResourcesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void committedProcessButtonIdsResolveToTheirNamedResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(com.dd.processbutton.R.drawable.rect_normal, ResourcesUtils.getResourceId(context, "rect_normal"));
        for (Class<?> type : com.dd.processbutton.R.class.getClasses()) {
            // Styleable fields hold attribute arrays and indexes rather than resource ids, so
            // getInt on them would not give a resource to look up.
            if (type.getSimpleName().equals("styleable")) continue;
            for (Field field : type.getFields()) {
                String name = context.getResources().getResourceName(field.getInt(null));
                // getResourceName returns "package:type/entry", so cutting after the colon leaves,
                // for example, "drawable/rect_normal" to compare with the nested class and field
                // names.
                assertEquals(type.getSimpleName() + "/" + field.getName(), name.substring(name.indexOf(':') + 1));
            }
        }
    }
}
