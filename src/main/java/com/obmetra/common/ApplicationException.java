package com.obmetra.common;

/** marker interface for application exceptions */
public interface ApplicationException {

}
