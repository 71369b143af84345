package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Properties;

public interface MTRepository extends MTRepositoryHeader {

    MTColorScheme getCurrentColorScheme();

    List<MTAttributeType> findAttributeTypes();

    /**
     * @return the publish profile of that name: the keys "models" (titles,
     *         comma separated, none for all), "formats" (mime types, comma
     *         separated) and exporter properties; null if there is none
     */
    Properties getPublishProfile(String name);
}
