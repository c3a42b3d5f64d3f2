// Promotions area: the promotions list (PromotionsFragment) pages through the user's promotions.

const PAGE_SIZE = 20;

// Promotions of the user's agency that list one of the user's active branches, newest EndDate first.
// params: userId, skip (page index, not a row count), optional open ("1" open only, "0" closed only).
// Result: {promotions: [Promotion with branch, retailer, agency, type, product.principle, activationType]}.
Parse.Cloud.define('getPromotionsForUser', async (req) => {
  const opts = { useMasterKey: true };
  const user = await new Parse.Query(Parse.User).get(req.params.userId, opts);
  const own = new Parse.Query('Branch').equalTo('user', user);
  const shared = new Parse.Query('Branch').equalTo('users', user);
  const branches = await Parse.Query.or(own, shared).notEqualTo('active', false).limit(1000).find(opts);
  if (branches.length === 0) return { promotions: [] };
  const page = parseInt(req.params.skip || '0', 10) || 0;
  const query = new Parse.Query('Promotion').equalTo('agency', user.get('agency')).containedIn('branch', branches);
  if (req.params.open === '1') query.equalTo('open', true);
  if (req.params.open === '0') query.notEqualTo('open', true);
  ['branch', 'retailer', 'agency', 'type', 'product', 'product.principle', 'activationType'].forEach((k) => query.include(k));
  const promotions = await query.descending('EndDate').addAscending('objectId')
    .skip(page * PAGE_SIZE).limit(PAGE_SIZE).find(opts);
  return { promotions };
});
