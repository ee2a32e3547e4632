/*
 * Holds the controller base address that AcionamentoViewModel puts before each door's request
 * path.
 */
package com.talbelia.center.model

data class ConfigPorta(val endereco: String)
