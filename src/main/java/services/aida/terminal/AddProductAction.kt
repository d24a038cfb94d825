/*
 * Builds a no-argument callback that adds the given product to the model.
 */
package services.aida.terminal

private fun addProductAction(
    model: RegisterModel,
    product: ProductRow,
): () -> Unit =
    { model.addProduct(product) }
