package com.peldevo.measure.db.access;

/**
 * @ClassName: BaseAccess
 * @Description: access Database
 */
public class BaseAccess {

}
