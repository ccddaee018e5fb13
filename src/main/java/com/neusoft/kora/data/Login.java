package com.neusoft.kora.data;

/**
 * Holds no fields or methods, so it carries no state.
 */
public class Login {

}
