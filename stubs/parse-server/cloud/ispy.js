// iSpy / planograms / products area.

// The products named by a comma list of objectIds ("id1,id2," as the multi-product picker builds
// it; empty entries are skipped), as Product objects with their principle: {products: [...]}.
Parse.Cloud.define('getProductsById', async (req) => {
  const ids = String(req.params.idArray || '').split(',').map((s) => s.trim()).filter((s) => s.length > 0);
  const products = ids.length === 0 ? [] : await new Parse.Query('Product').containedIn('objectId', ids)
    .include('principle').ascending('Name').limit(1000).find({ useMasterKey: true });
  return { products };
});
