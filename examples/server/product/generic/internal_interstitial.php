{"status":"OK","data":{"image_url":"http://cloud.vendor.example/images/news.png","link":"https://cloud.gamestudio.example/news","dismiss_min_interval":3,"date":"2026-08-01"}}
