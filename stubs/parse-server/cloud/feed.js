// Home feed area: news feed, the user's own activity, comments and likes.
// NewsFeedItem rows: itemId (the Integer id the app sends back), type ("newsFeed" | "notification"),
// title, content, agency, publishedAt (shown and sorted on), attachments [{id, attachmentsType, file | url, thumbnail | thumbnailUrl}],
// responses {userId: answer} for notifications. NewsFeedComment / NewsFeedLike: newsFeedId, user.
const opts = { useMasterKey: true };
const userPointer = (id) => Parse.User.createWithoutData(id);
const fileUrl = (f, url) => (f && f.url ? f.url() : url);

async function counts(itemId, userId) {
  const likes = new Parse.Query('NewsFeedLike').equalTo('newsFeedId', itemId);
  const count = await likes.count(opts);
  const mine = await new Parse.Query('NewsFeedLike').equalTo('newsFeedId', itemId)
    .equalTo('user', userPointer(userId)).count(opts);
  const commentCount = await new Parse.Query('NewsFeedComment').equalTo('newsFeedId', itemId).count(opts);
  return { like: { count, userLiked: mine > 0 ? 1 : 0 }, commentCount };
}

// Items of the user's agency, newest first, paged by limit/skip. The app reads the like and comment
// figures from the attachment entries, so an item without attachments gets one entry carrying only
// those figures (the app drops it as an attachment but keeps the figures).
Parse.Cloud.define('getNewsFeed', async (req) => {
  const { userId, limit, skip } = req.params;
  const user = await new Parse.Query(Parse.User).get(userId, opts);
  const items = await new Parse.Query('NewsFeedItem').equalTo('agency', user.get('agency'))
    .descending('publishedAt').addDescending('itemId').limit(limit || 10).skip(skip || 0).find(opts);
  const newsFeedItems = [];
  for (const item of items) {
    const extra = await counts(item.get('itemId'), userId);
    const attachments = (item.get('attachments') || []).map((a) => {
      const out = { id: a.id, attachmentsType: a.attachmentsType, ...extra };
      const url = fileUrl(a.file, a.url);
      const thumbnailUrl = fileUrl(a.thumbnail, a.thumbnailUrl);
      if (url) out.url = url;
      if (thumbnailUrl) out.thumbnailUrl = thumbnailUrl;
      return out;
    });
    if (attachments.length === 0) attachments.push(extra);
    const row = {
      id: item.get('itemId'), type: item.get('type'), title: item.get('title'),
      content: item.get('content') || '', createdAt: item.get('publishedAt') || item.createdAt, attachments,
    };
    const response = (item.get('responses') || {})[userId];
    if (response !== undefined && response !== null) row.response = response;
    newsFeedItems.push(row);
  }
  return { newsFeedItems };
});

// What the user did, newest first: comments, likes, iSpy reports, check-ins and promotion feedback.
Parse.Cloud.define('getUserActivity', async (req) => {
  const { userId } = req.params;
  const limit = req.params.limit || 10;
  const skip = req.params.skip || 0;
  const user = userPointer(userId);
  const n = limit + skip;
  const titles = async (newsFeedId) => {
    const item = await new Parse.Query('NewsFeedItem').equalTo('itemId', newsFeedId).first(opts);
    return item ? item.get('title') : '';
  };
  const rows = [];
  for (const c of await new Parse.Query('NewsFeedComment').equalTo('user', user).descending('createdAt').limit(n).find(opts)) {
    rows.push({ title: 'You commented on "' + (await titles(c.get('newsFeedId'))) + '"', createdAt: c.createdAt });
  }
  for (const l of await new Parse.Query('NewsFeedLike').equalTo('user', user).descending('createdAt').limit(n).find(opts)) {
    rows.push({ title: 'You liked "' + (await titles(l.get('newsFeedId'))) + '"', createdAt: l.createdAt });
  }
  const own = (cls) => new Parse.Query(cls).equalTo('createdBy', user).descending('createdAt').limit(n);
  for (const s of await own('iSpy').include('principle').find(opts)) {
    const p = s.get('principle');
    rows.push({ title: 'You sent an iSpy report' + (p ? ' on ' + p.get('Name') : ''), createdAt: s.createdAt });
  }
  for (const c of await own('Checkin').include('branch').find(opts)) {
    const b = c.get('branch');
    rows.push({ title: 'You checked in' + (b ? ' at ' + b.get('Name') : ''), createdAt: c.createdAt });
  }
  for (const c of await own('Communication').include('promotion').find(opts)) {
    const p = c.get('promotion');
    rows.push({ title: 'You sent feedback' + (p ? ' on ' + p.get('name') : ''), createdAt: c.createdAt });
  }
  rows.sort((a, b) => b.createdAt - a.createdAt);
  return { newsFeedItems: rows.slice(skip, skip + limit) };
});

const commentRow = (c) => ({ text: c.get('text'), createdAt: c.createdAt, user: c.get('user').id });

// All comments of one item, oldest first; user is the author's objectId.
Parse.Cloud.define('getCommentsForNewsFeedItem', async (req) => {
  const comments = await new Parse.Query('NewsFeedComment').equalTo('newsFeedId', req.params.newsFeedItemId)
    .ascending('createdAt').limit(1000).find(opts);
  return comments.map(commentRow);
});

// Saves a comment and returns just the new one (the app appends what it gets to its list).
Parse.Cloud.define('comment', async (req) => {
  const { userId, newsFeedId, text } = req.params;
  const c = new Parse.Object('NewsFeedComment');
  await c.save({ newsFeedId, text, user: userPointer(userId) }, opts);
  return [commentRow(c)];
});

// One like per user and item: true when this call added it, false when the user had liked it already.
Parse.Cloud.define('like', async (req) => {
  const { userId, newsFeedId } = req.params;
  const user = userPointer(userId);
  const done = await new Parse.Query('NewsFeedLike').equalTo('newsFeedId', newsFeedId).equalTo('user', user).count(opts);
  if (done > 0) return false;
  await new Parse.Object('NewsFeedLike').save({ newsFeedId, user }, opts);
  return true;
});
