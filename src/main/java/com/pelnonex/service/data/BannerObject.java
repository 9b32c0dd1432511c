package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Target type of JacksonParcer.getBannerObject. That parser has no caller and nothing reads a
 * banner's fields (the feed's banners arrive as PromoObject), so no field is bound here; unknown
 * properties are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerObject {

}
