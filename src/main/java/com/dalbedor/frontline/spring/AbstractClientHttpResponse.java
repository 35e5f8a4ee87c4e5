/*
 * Supplies getStatusCode for Spring client responses by converting the integer from
 * getRawStatusCode, which subclasses provide, into an HttpStatus; HttpStatus.valueOf throws
 * IllegalArgumentException for codes it does not define.
 */
package com.dalbedor.frontline.spring;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

public abstract class AbstractClientHttpResponse implements ClientHttpResponse {

	@Override
	public HttpStatus getStatusCode() throws IOException {
		return HttpStatus.valueOf(getRawStatusCode());
	}
}
