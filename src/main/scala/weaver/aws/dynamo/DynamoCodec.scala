/*
 * Converts values of A to and from a DynamoDB AttributeValue; decoding returns a DecodeError in
 * Left rather than throwing.
 */
package weaver
package aws
package dynamo

import com.amazonaws.services.dynamodbv2.model.AttributeValue

import DynamoCodec.DecodeError

trait DynamoCodec[A] {
  def encode(a: A): AttributeValue
  def decode(v: AttributeValue): Either[DecodeError, A]
}

object DynamoCodec {
  sealed trait DecodeError
  case class ExpectedMap(av: AttributeValue) extends DecodeError

}
