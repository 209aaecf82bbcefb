package com.solraria.kaas.core.security.d;

import com.solraria.kaas.core.security.SecurityController;

/**
 * Base of the security controller.
 */
public abstract class BaseSecurityController implements SecurityController {
}
