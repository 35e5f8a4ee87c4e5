package com.dalbedor.frontline.spring;

/**
 * The request factory WebAPIHelper installs. The buffering, chunk size and connect timeout
 * setters are Spring Android's own.
 */
public class SimpleClientHttpRequestFactory extends org.springframework.http.client.SimpleClientHttpRequestFactory {
}
