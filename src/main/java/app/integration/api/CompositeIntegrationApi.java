/*
 * Declares no endpoints itself; any come from ApiService.
 */
package app.integration.api;

import network.ApiService;

public interface CompositeIntegrationApi extends ApiService {

}
