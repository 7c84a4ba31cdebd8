/**
 * Tests of the add-in backend. They live outside the module's package so that the test classes do
 * not shadow its resource folder (com/lanlafen/mi/n6platform/excel) on the test classpath.
 */
package com.lanlafen.mi.n6platform.tests;
