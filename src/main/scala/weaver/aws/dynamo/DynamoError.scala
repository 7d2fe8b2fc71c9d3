/*
 * Wraps a codec DecodeError in an Exception so it can be raised as an error.
 */
package weaver
package aws
package dynamo

sealed trait DynamoError extends Exception
case class DynamoDecodeError(decodeError: DynamoCodec.DecodeError)
    extends DynamoError
