/*
 * Marker type that TaskRunner.execute dispatches on by concrete class.
 */
package api

interface Task<out T>
