/*
 * One door: the id used in controller requests, its display name and an optional camera value.
 */
package com.talbelia.center.model

data class Porta(val id: Int, val nomeApresentacao: String, val camera: String?)
